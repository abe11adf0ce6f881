/*
 * A record of a parse outcome: status flags, name and path, and lists of entries, pending, failed
 * and skipped items plus messages. Every field starts false, empty or blank. The full constructor
 * sets only the flags, name, path and entries.
 */
package com.almevel.m4dplayer.util;

import java.util.ArrayList;
import java.util.Vector;

class ParseResult {
    boolean valid    = false;
    boolean complete = false;
    boolean secure   = false;
    boolean cached   = false;
    String  name     = "";
    String  path     = "";
    ArrayList entries = new ArrayList();
    ArrayList pending = new ArrayList();
    Vector   messages = new Vector();
    ArrayList failed  = new ArrayList();
    ArrayList skipped = new ArrayList();

    void addMessage(String value) {
        messages.add(value);
    }

    ParseResult() {}

    ParseResult(boolean valid, boolean complete, boolean secure, boolean cached, String name, String path, ArrayList entries) {
        this.valid      = valid;
        this.complete   = complete;
        this.secure     = secure;
        this.cached     = cached;
        this.name       = name;
        this.path       = path;
        // The list is stored as passed, so the caller and this result share it. The other lists
        // keep their fresh empty defaults.
        this.entries    = entries;
    }
}
