package com.elvetra.libs.practice;

/**
 * Told when a DragableItem is sent: tapped by the user, or handed on by
 * DragableContainer.sendLast.
 */
public interface DragableListener {
	void onItemSent(DragableItem item);
}
