package com.priletro.appnotch.app40_viewer;

/**
 * Compat layer for API 14 and later; nothing differs from API 11 yet.
 */
public class Compat_v14 extends Compat_v11 {
}
