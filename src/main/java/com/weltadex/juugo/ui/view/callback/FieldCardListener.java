/*
 * Single-method callback that receives a FieldCardView and returns nothing to its caller.
 */
package com.weltadex.juugo.ui.view.callback;

import com.weltadex.juugo.ui.view.FieldCardView;

public interface FieldCardListener {

	void accept(FieldCardView cardView);
}
