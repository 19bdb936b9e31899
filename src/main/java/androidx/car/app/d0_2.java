/*
 * Value pair of a package name and uid, printed as "pkg, uid: 10123".
 */
package androidx.car.app;

public final class d0_2 {
    public final String a;
    public final int b;

    public d0_2(String packageName, int uid) {
        this.a = packageName;
        this.b = uid;
    }

    @Override
    public final String toString() {
        return this.a + ", uid: " + this.b;
    }
}
