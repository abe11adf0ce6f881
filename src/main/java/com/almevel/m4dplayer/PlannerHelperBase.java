/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.almevel.m4dplayer;

abstract public class PlannerHelperBase {
}
