package com.veldanix.basketdunk.resources;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int configuration = 2131755008;

        private raw() {
        }
    }
}
