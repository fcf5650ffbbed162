/*
 * Single-method predicate that returns true when the given CardView should be accepted.
 */
package com.weltadex.juugo.ui.view.callback;

import com.weltadex.juugo.ui.view.CardView;

public interface CardFilter {

	boolean matches(CardView cardView);
}
