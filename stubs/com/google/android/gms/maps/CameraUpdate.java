/*
 * Stand-in for Google Maps (a renderer, and not served at a version that has this API): it keeps
 * what the app draws and sets, so that it can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
	final UnaryOperator<CameraPosition> move;

	CameraUpdate(UnaryOperator<CameraPosition> move) {
		this.move = move;
	}
}
