// Stand-in for androidx ActivityResultContracts: the one contract the app registers.
package androidx.activity.result.contract

/**
 * RequestPermission here is an empty class; androidx's is a contract from a permission String to
 * Boolean.
 */
class ActivityResultContracts private constructor() {
    /** Asks for one runtime permission; the result tells whether it was granted. */
    class RequestPermission
}
