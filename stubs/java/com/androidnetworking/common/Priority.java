// Stand-in for the unserved "Fast Android Networking" library, written from this app's calls.
package com.androidnetworking.common;

/** Request priority as the app passes it; OkHttp's dispatcher has no priorities, so it is only recorded. */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
