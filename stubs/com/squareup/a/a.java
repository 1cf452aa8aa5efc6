// Stands in for an obfuscated Square library singleton, com.squareup.a.a: a small working
// stand-in, the class's one shared instance in static field a.
package com.squareup.a;

public class a {
    public static final a a = new a();

    private a() {
    }
}
