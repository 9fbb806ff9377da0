/*
 * States DecodeHandler switches between: awaiting frames, decoded, and quit.
 */
package ch.talnofen.pgam.androidautomagic.barcode;

enum DecodeState {
	PREVIEW,
	SUCCESS,
	DONE
}
