/*
 * Top-level callback type, distinct from CvrRender's nested one that setOnDecodeInputListener
 * accepts.
 */
package com.caltetix.vr.render;

public interface OnDecodeInputListener {
    void onInput();
}
