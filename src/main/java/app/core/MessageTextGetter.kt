package app.core

import h.i.e.k_2

/**
 * Function object that returns field a of a message, usable wherever a (k_2.a_2) -> CharSequence
 * is expected.
 */
object MessageTextGetter: (k_2.a_2)->CharSequence {
    override fun invoke(msg: k_2.a_2): CharSequence {
        return msg.a
    }
}
