package com.priletro.appnotch.app40_viewer;

/**
 * Compat layer for API 9 and 10; nothing differs from the base yet.
 */
public class Compat_v9 extends CompatBase {
}
