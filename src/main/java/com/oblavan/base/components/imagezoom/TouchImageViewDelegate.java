package com.oblavan.base.components.imagezoom;

/**
 * Told each time a TouchImageView changes its image matrix (fit, pan or zoom).
 */
public interface TouchImageViewDelegate {
	void touchImageViewUpdated();
}
