/*
 * Holds the SDK version string that CvrLog puts in front of every log tag.
 */
package com.caltetix.vr;

public final class CvrFinalDefine
{
    public final static String VERSION = "2.2.1.38";
}
