package com.caltetix.vr;

import android.support.v4.content.FileProvider;

/** Serves installApk2's authority; a manifest can declare FileProvider itself only once. */
public class FileProvider2 extends FileProvider {
}
