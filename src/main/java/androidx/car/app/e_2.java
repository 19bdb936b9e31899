/*
 * Deferred call that runs one of two static helpers on its context: q 0 uses AppManager$1.o with
 * the context cast to x, and any other q uses CarAppService.CarAppBinder.o.
 */
package androidx.car.app;

import android.content.ContextWrapper;

import androidx.car.app.utils.RemoteUtils;

public final class e_2 implements RemoteUtils.a_2 {
    public final int q;
    public final ContextWrapper r;

    public e_2(ContextWrapper contextWrapper, int i) {
        this.q = i;
        this.r = contextWrapper;
    }

    @Override
    public final Object b() {
        // A context of the wrong type for the chosen branch throws ClassCastException.
        int id = this.q;
        ContextWrapper contextWrapper = this.r;
        switch (id) {
            case 0:
                return AppManager$1.o((x) contextWrapper);
            default:
                return CarAppService.CarAppBinder.o((CarAppService) contextWrapper);
        }
    }
}
