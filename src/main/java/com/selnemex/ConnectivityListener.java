/*
 * Receives one boolean reachability verdict, delivered by ConnectivityProbeTask on the main
 * thread.
 */
package com.selnemex;

public interface ConnectivityListener {
    void onResult(boolean connected);
}
