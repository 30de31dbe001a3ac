package com.talrenex.app.common;

/**
 * Detail only holds one; it loads nothing.
 */
public class AsyncImageLoader {
}
