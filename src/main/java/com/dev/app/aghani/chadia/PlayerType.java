package com.dev.app.aghani.chadia;

/**
 * How a podcast track is played: streamed or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
