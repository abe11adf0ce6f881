/*
 * Declares an empty package-private abstract class with no members at all.
 */
package com.almevel.m4dplayer;

abstract class AbstractWorker {}
