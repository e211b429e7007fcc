package net.obnelin.rawlib;

/* Temporary placeholder so the tree compiles; replaced by the Canon decoder. */
class CanonRawFile extends RawFile {
    CanonRawFile(FileIO file) {
        this.file = file;
    }

    static double canonEv(int value) {
        return 0;
    }

    public RawImage decode() {
        return null;
    }
}
