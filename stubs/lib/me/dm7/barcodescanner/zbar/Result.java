// Stand-in for me.dm7.barcodescanner:zbar (its scanner loads Android-only native code): a scanned code.
package me.dm7.barcodescanner.zbar;

public class Result {

    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
