package com.sollezo.interfaces;

/**
 * Listener handed by DocumentDownloadProgressFragment to the DocumentDownloadTask that fetches one
 * document. Nothing calls a member of it yet.
 */
public interface AssetDownloadListener {
}
