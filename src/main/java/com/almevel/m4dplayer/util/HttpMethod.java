/*
 * Two request methods. HttpRequest defaults to HTTP_GET.
 */
package com.almevel.m4dplayer.util;

enum HttpMethod {
    HTTP_GET,
    HTTP_POST
}
