package com.raltelio.xuanwu.android.tvapp.util;

/**
 * The page layouts: the page alone, or the page with the video at the top or the bottom.
 */
public enum ScreentType {
    Full, Top, Bottom
}
