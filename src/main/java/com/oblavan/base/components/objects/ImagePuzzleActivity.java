package com.oblavan.base.components.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.BagObjectController;
import com.oblavan.base.gamelogic.PuzzlePieceLocation;

import java.util.ArrayList;

/**
 * Type 13 bag object: the container's image is the board, its child objects' images are pieces
 * the player drags over it. Each piece's place is kept in controller.puzzlePieces as the
 * piece's centre in ratios of the board image, and saved with the circuit.
 */
public class ImagePuzzleActivity extends Activity {
	/** the puzzle shown, handed over by launch as answers are through Settings.currentAnswer **/
	static BagObjectController controller;

	public static void launch(BagObjectController puzzle) {
		controller = puzzle;
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, ImagePuzzleActivity.class);
		Settings.getInstance().engineActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new PuzzleView(this));
	}

	/** the saved place of piece pieceID, created at start when there is none **/
	PuzzlePieceLocation pieceLocation(int pieceID, double startX, double startY) {
		for (PuzzlePieceLocation piece : controller.puzzlePieces) {
			if (piece.ID == pieceID)
				return piece;
		}
		PuzzlePieceLocation piece = new PuzzlePieceLocation(pieceID, startX, startY);
		controller.puzzlePieces.add(piece);
		return piece;
	}

	class PuzzleView extends View {
		Drawable board;
		ArrayList<Drawable> pieceImages = new ArrayList<Drawable>();
		ArrayList<PuzzlePieceLocation> pieces = new ArrayList<PuzzlePieceLocation>();
		/** board image area on screen, and the scale from image to screen pixels **/
		Rect boardRect = new Rect();
		float scale = 1;
		PuzzlePieceLocation dragged = null;

		PuzzleView(Context context) {
			super(context);
			// the container is hidden while it has no child, so a child always leads to it
			BagObject container = controller.getObjectWithId(controller.childObjects.get(0).parentID);
			board = Settings.getInstance().getDPIDrawable(container.circuit, container.asset);
			int nb = controller.childObjects.size();
			for (int i = 0; i < nb; i++) {
				BagObject child = controller.childObjects.get(i);
				pieceImages.add(Settings.getInstance().getDPIDrawable(child.circuit, child.asset));
				// pieces not placed yet wait in a row along the bottom of the board
				pieces.add(pieceLocation(child.ID, (i + 0.5) / nb, 0.9));
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int iw = board != null && board.getIntrinsicWidth() > 0 ? board.getIntrinsicWidth() : w;
			int ih = board != null && board.getIntrinsicHeight() > 0 ? board.getIntrinsicHeight() : h;
			scale = Math.min((float) w / iw, (float) h / ih);
			int bw = Math.round(iw * scale), bh = Math.round(ih * scale);
			boardRect.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
		}

		Rect pieceRect(int i) {
			Drawable d = pieceImages.get(i);
			PuzzlePieceLocation piece = pieces.get(i);
			int cx = boardRect.left + (int) Math.round(piece.x * boardRect.width());
			int cy = boardRect.top + (int) Math.round(piece.y * boardRect.height());
			int hw = d == null ? 0 : Math.round(d.getIntrinsicWidth() * scale / 2);
			int hh = d == null ? 0 : Math.round(d.getIntrinsicHeight() * scale / 2);
			return new Rect(cx - hw, cy - hh, cx + hw, cy + hh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (board != null) {
				board.setBounds(boardRect);
				board.draw(canvas);
			}
			for (int i = 0; i < pieces.size(); i++) {
				if (pieceImages.get(i) != null) {
					pieceImages.get(i).setBounds(pieceRect(i));
					pieceImages.get(i).draw(canvas);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX(), y = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// the topmost piece under the finger, drawn last
				for (int i = pieces.size() - 1; i >= 0 && dragged == null; i--) {
					if (pieceRect(i).contains(x, y)) {
						dragged = pieces.get(i);
						pieces.add(pieces.remove(i));
						pieceImages.add(pieceImages.remove(i));
					}
				}
			} else if (dragged != null && boardRect.width() > 0 && boardRect.height() > 0) {
				dragged.x = (double) (x - boardRect.left) / boardRect.width();
				dragged.y = (double) (y - boardRect.top) / boardRect.height();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					dragged = null;
					Settings.getInstance().savePlayedCircuit();
				}
			}
			invalidate();
			return true;
		}
	}
}
