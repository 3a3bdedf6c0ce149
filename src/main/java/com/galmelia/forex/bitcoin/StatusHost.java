package com.galmelia.forex.bitcoin;

/**
 * A component that passes the download cache's status changes on to its clients.
 */
public interface StatusHost {
}
