/*
 * Lazily walks a view tree in depth-first pre-order, so each child's whole subtree comes before
 * its next sibling.
 */
package view

import android.view.View
import android.view.ViewGroup

/**
 * この [View] 自身と、入れ子を含むすべての子孫 [View] を列挙する。
 */
val View.allViews: Sequence<View>
    get() = sequence {
        yield(this@allViews)
        if (this@allViews is ViewGroup) {
            // Children are copied when the walk resumes after this view; later changes are not
            // seen at this level.
            val children = buildList<View> {
                for (i in 0 until this@allViews.childCount) {
                    add(this@allViews.getChildAt(i))
                }
            }
            yieldAll(children.asSequence().flatMap { it.allViews })
        }
    }
