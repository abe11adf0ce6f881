/*
 * Abstract base type that declares no fields or methods.
 */
package com.almevel.m4dplayer;

abstract public class ConfigBase
{
}
