package com.zenmelio;

public class Iso180006b {

    /** An ISO 18000-6B tag by its ID; as a filter, that tag alone. */
    public static class TagData extends com.zenmelio.TagData implements TagFilter {
        public TagData(byte[] id) {
            super(id);
        }
    }

    public static class LockAction implements TagLockAction {
        int address;

        public LockAction(int address) {
            this.address = address;
        }
    }
}
