// Stand-in for androidx.appcompat.app.b, an obfuscated name of AppCompat's plain dialog base
// (the base of RunningDialog): an AppCompatDialog with the context's dialog theme.
package androidx.appcompat.app;

import android.content.Context;

public class b extends AppCompatDialog {

    public b(Context context) {
        super(context);
    }
}
