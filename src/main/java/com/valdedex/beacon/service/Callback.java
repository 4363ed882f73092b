package com.valdedex.beacon.service;

/**
 * Where a RangeState's results go; nothing calls through it yet, so it has no members.
 */
public interface Callback {
}
