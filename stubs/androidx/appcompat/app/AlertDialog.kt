// Stand-in for androidx AlertDialog: its Builder is the platform's, which builds and shows the dialog.
package androidx.appcompat.app

import android.content.Context

class AlertDialog private constructor() {
    /**
     * create() here gives the platform AlertDialog, not androidx's own class.
     */
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
