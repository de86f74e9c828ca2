package com.draverel.util;

/**
 * The engine's description of the view that it lays the pages out for, as the engine's bridge
 * (com.bn.nook.reader.util.DefaultReaderBridge) takes it; the bridge reads nothing of it.
 */
public class ViewportInfo {
}
