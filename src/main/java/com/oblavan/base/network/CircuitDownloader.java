/*
 * Fetches a circuit's XML and the files it lists from a server into a temporary folder, then swaps
 * that folder in as circuit<id> and reports the parsed Circuit to Settings. reParseXML instead
 * rebuilds the Circuit from a circuit.xml already saved there. Both methods set error, and
 * download advances downloadXmlState and downloadFilesState so callers can poll progress.
 * asyncCircuitDownload runs one of these in an AsyncTask with progress and outcome dialogs, then
 * hands the Circuit (or null) to the ResultCircuit delegate.
 */
package com.oblavan.base.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;

import common.utils.Debug;
import common.utils.Files;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.openudid.OpenUDID_manager;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CircuitDownloader {
	/**
	 * Base for file downloads; each path from fileDownloads is appended after an extra "/".
	 */
	public static String serverBaseUrlString = "http://console.example/upload/";
	/**
	 * Base for the circuit request; the query string is appended right after the "?".
	 */
	public static String serverCircuitBaseUrlString = "http://console.example/special/circuit.php?";

	private Circuit circuit;
	private int circuitID;
	/**
	 * 1 sends test=1; any other value sends test=0.
	 */
	private int test;
	private Context context;
	/**
	 * Download progress: 1 fetching XML, 2 parsing, 3 writing circuit.xml, 4 fetching files, 5
	 * swapping folders, 6 done. On failure it stays at the last step reached.
	 */
	private int downloadXmlState;
	private int downloadFilesState;
	/**
	 * -1 until the XML is parsed, then the number of file entries.
	 */
	private int downloadFilesCount;
	/**
	 * 0 success, 1 general failure, 2 circuit format newer than the app supports.
	 */
	private int error;
	/**
	 * A positive value is copied onto the delivered circuit's controller.
	 */
	private int fromPlayerId;

	public CircuitDownloader(Context c, int Id, int tst, int f3PlayerId) {
		this.circuit = null;
		this.context = c;
		this.test = tst;
		this.circuitID = Id;
		this.downloadXmlState = 0;
		this.downloadFilesState = 0;
		this.downloadFilesCount = -1;
		this.error = 0;
		this.fromPlayerId = f3PlayerId;
	}

	public void reParseXML(boolean save) {
		// Any exception below sets error to 1 and is logged; with save true, the parsed circuit is
		// stored through Settings.
		error = 0;
		try {
			String baseDirectoryString = "circuit"+circuitID;
			File baseDirectory = context.getFileStreamPath(baseDirectoryString);
			// déjà téléchargé
			File f = new File(baseDirectory, "circuit.xml");
			StringBuffer fileData = new StringBuffer(10000);
			BufferedReader reader = new BufferedReader(new FileReader(f));
			char[] buf = new char[1024];
			int numRead=0;
			// Each pass appends only numRead characters, so a short last read adds no stale data.
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}
			reader.close();
			String xml = fileData.toString();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
			xr.setContentHandler(circuitXMLHandler);
			xr.parse(new InputSource(new StringReader(xml)));
			circuit = circuitXMLHandler.circuit;
			if (save) Settings.getInstance().saveCircuit(this.circuit);
		} catch (Exception e) {
			if (error == 0) error = 1;
			Debug.error("DOWNLOAD", ""+e);
		}
	}

	public void download() {
		this.error = 0;
		PowerManager pm=(PowerManager)Settings.getInstance().applicationContext.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running during the transfer; it is released after the
		// catch, so exceptions caught there still reach the release.
		PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();

		try {
			HttpClient client = new DefaultHttpClient();
			// Everything goes into tmp_circuit<id>, so an installed circuit<id> is untouched until
			// all files have arrived.
			String tmpBaseDirectoryString = "tmp_circuit"+circuitID;
			File tmpBaseDirectory = context.getFileStreamPath(tmpBaseDirectoryString);
			if (!tmpBaseDirectory.exists()) tmpBaseDirectory.mkdir();
			File subDirectory = new File(tmpBaseDirectory, "files");
			if (!subDirectory.exists()) subDirectory.mkdirs();
			// TELECHARGER LE XML
			File target;
			this.downloadXmlState = 1;
			// For id 12 and test 0 on SDK 19, the query becomes
			// "id=12&test=0&os=1&osversion=19&device=<model>&deviceid=<udid>".
			String urlParameters = "";
			urlParameters+="id="+this.circuitID;
			urlParameters+="&";
			if(test == 1) urlParameters +="test=1";
			else urlParameters +="test=0";
			urlParameters+="&";
			urlParameters+="os="+1;
			urlParameters+="&";
			urlParameters+="osversion="+android.os.Build.VERSION.SDK_INT;
			urlParameters+="&";
			String model = android.os.Build.MODEL;
			// A null model is sent as the text "null", since URLEncoder.encode needs a non-null
			// string.
			if (model == null)
				model = "null";
			urlParameters+="device="+URLEncoder.encode(model, "UTF-8");
			urlParameters+="&";
			
			// device identifier
			urlParameters+="deviceid="+URLEncoder.encode(OpenUDID_manager.getOpenUDID(), "UTF-8");
			
			HttpGet request = new HttpGet(serverCircuitBaseUrlString+urlParameters);
			HttpResponse response = client.execute(request);
			StringBuffer fileData = new StringBuffer(10000);

			InputStream src = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(src, "UTF-8"));
			char[] buf = new char[1024];
			int numRead=0;
			try {
				while((numRead=reader.read(buf)) != -1){
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
					buf = new char[1024];
				}
			} finally {
				reader.close();
			}
			String xml = fileData.toString();
			// PARSER LE XML
			this.downloadXmlState = 2;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
			xr.setContentHandler(circuitXMLHandler);
			xr.parse(new InputSource(new StringReader(xml)));
			circuit = circuitXMLHandler.circuit;

			// ERREUR DE VERSION
			if (circuit.formatVersion > Settings.XML_MAX_FORMAT_VERSION) { // format version maximum
				// error is set to 2 before throwing so the catch keeps it, and onPostExecute then
				// shows the update message.
				this.error = 2;
				throw new Exception (Settings.getString("jdp_UpdateApp"));
			}

			this.downloadXmlState = 3;
			// The XML is saved only after it passes the version check.
			target = new File(tmpBaseDirectory, "circuit.xml");
			FileOutputStream fos = new FileOutputStream(target);
			try {
				fos.write(xml.getBytes());
			} finally {
				fos.close();
			}
			this.downloadXmlState = 4;
			// TELECHARGER LES FICHIERS
			this.downloadFilesCount = this.circuit.fileDownloads.size();
			this.downloadFilesState = 0;
			// downloadFilesState doubles as the loop index, so pollers see how many entries are
			// done.
			for ( ; this.downloadFilesState<this.downloadFilesCount; this.downloadFilesState++) {
				String path = this.circuit.fileDownloads.get(downloadFilesState);
				// Empty paths are skipped but still counted in the progress.
				if (path.length() > 0) {
					File localFile = new File(tmpBaseDirectory, "files/"+path);
					// A path that resolves outside the files folder, such as "../../x", aborts the
					// whole download.
					if (!isInsideDirectory(subDirectory, localFile)) {
						throw new IOException("Invalid file path: " + path);
					}
					target = localFile.getParentFile();
					if (!target.exists()) target.mkdirs();
					URL url = new URL(serverBaseUrlString+"/"+path);
					URLConnection ucon = url.openConnection();
					InputStream in = ucon.getInputStream();
					// The whole file is buffered in memory first, so a failed read leaves no
					// partial file on disk.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					try {
						while ((len=in.read(buffer))>0){
							bytes.write(buffer,0,len);
						}
					} finally {
						in.close();
					}
					FileOutputStream fileOut = new FileOutputStream(localFile);
					try {
						fileOut.write(bytes.toByteArray());
						fileOut.flush();
					} finally {
						fileOut.close();
					}
				}
			}
			this.downloadXmlState = 5;
			// TOUT LE MONDE EST ICI
			String baseDirectoryString = "circuit"+circuitID;
			File baseDirectory = context.getFileStreamPath(baseDirectoryString);
			// The old circuit folder is deleted before the temporary folder takes its name.
			Files.deleteDirectory(baseDirectory);
			tmpBaseDirectory.renameTo(baseDirectory);
			this.downloadXmlState = 6;
			// Settings is told only after the folders have been swapped.
			Settings.getInstance().circuitDownloaded(this.circuit);
		} catch (Exception e) {
		    e.printStackTrace();
		    // The exception is reported only when error reporting is switched on.
		    if (AppManager.ERROR_REPORTING) ErrorReporter.getInstance().handleSilentException(e);
		    
			// Keeps an error 2 set by the version check.
			if (error == 0) error = 1;
			Debug.error("DOWNLOAD", ""+e);
		}
		wl.release();
	}

	private static boolean isInsideDirectory(File base, File f) throws IOException {
		// The added separator keeps a sibling such as "files2" from passing as inside "files".
		String basePath = base.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	public int getError() {
		return error;
	}

	public int getDownloadXmlState() {
		return downloadXmlState;
	}

	public int getDownloadFilesState() {
		return downloadFilesState;
	}

	public int getDownloadFilesCount() {
		return downloadFilesCount;
	}

	public Circuit getCircuit() {
		return this.circuit;
	}

	///////////////////////// FUNCTIONS FOR THREAD APPROACH

	public static interface ResultCircuit {
		void resultCircuit(Circuit c);
	}

	private ResultCircuit delegate = null;

	public void asyncCircuitDownload(Activity activity, int type, ResultCircuit delegate) {
		// A saved circuit is loaded only to read its f3PlayerId, so a positive saved id replaces
		// the constructor's value.
		Circuit loadedCircuit = Settings.getInstance().loadCircuit(circuitID, activity);
		if (loadedCircuit != null && loadedCircuit.controller.f3PlayerId > 0) fromPlayerId = loadedCircuit.controller.f3PlayerId;
		this.delegate = delegate;
		// AsyncTask.execute must be called on the UI thread.
		new DownloadCircuitTask(activity, type).execute();
	}

	private void downloadResult(Circuit c) {
		// Without a delegate the result is dropped; a null circuit is still passed on to a
		// delegate.
		if (delegate != null) {
			if (fromPlayerId > 0 && c != null) {
				c.controller.f3PlayerId = fromPlayerId;
			}
			delegate.resultCircuit(c);	
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread.
	 */
	private class DownloadCircuitTask extends AsyncTask<Integer, Integer, Circuit> {

		private final ProgressDialog dialog;
		private Activity activity;
		private int installerType;

		public DownloadCircuitTask(Activity activity, int type) {
			super();
			this.activity = activity;
			dialog = new ProgressDialog(activity);
			dialog.setCancelable(false);

			// installerType is 0 to restore and fall back to download, 1 to download only, 2 to
			// re-parse the saved XML; any other type leaves it at its default of 0.
			if (type == 0) {
				// mix download order : restore/download
				if (Settings.getInstance().canRestoreCircuit(circuitID)) {
					installerType = 0;
				} else {
					installerType = 1;
				}
			} else if (type == 1) {
				// only download
				installerType = 1;
			} else if (type == 2) {
				// only restore
				installerType = 2;
			}
		}

		protected void onPreExecute() {
			// Only a pure download gets the long-operation notice.
			if (installerType == 1) { // download notice
				dialog.setMessage(Settings.getString("jdp_Downloading") + "\n" + Settings.getString("jdp_LongOperation"));
			} else { // wait notice
				dialog.setMessage(Settings.getString("jdp_Wait"));
			}
			dialog.show();
		}

		protected Circuit doInBackground(Integer... args) {
			Circuit c = null;
			// If restoring finds no circuit, c stays null and the download below runs, since
			// installerType is not 2.
			if (installerType == 0) {
				c = Settings.getInstance().loadCircuit(circuitID);
			}
			if (c == null) {
				if (installerType == 2) {
					reParseXML(true);
				} else {
					download();
				}
				// The circuit is taken only when no error was set; otherwise the task returns
				// null.
				if (getError() == 0) {
					c = getCircuit();
				}
			}
			return c;
		}

		protected void onPostExecute(final Circuit result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// result warning print
			String inform = null;
			// A null result picks its message from error: 2 asks for an app update, anything else
			// says unavailable. A successful restore or re-parse shows no alert and calls back at
			// once.
			if (result == null) {
				if (getError() == 2) {
					inform = Settings.getString("jdp_UpdateApp");
				} else {
					inform = Settings.getString("jdp_CircuitUnavailable");
				}
			} else if (installerType == 1) {
				inform = Settings.getString("jdp_CircuitInstalled");
			}
			if (inform != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(inform)
				.setCancelable(true)
				.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// When an alert is shown, the delegate is called only once the user
						// presses OK.
						downloadResult(result);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				downloadResult(result);
			}
		}
	}
}
