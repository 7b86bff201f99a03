package com.ixlerel.dev7295.app172142;

/**
 * How the screens play their tracks: through AudioService, streaming remote tracks.
 */
public enum PlayerType {
    STREAM
}
