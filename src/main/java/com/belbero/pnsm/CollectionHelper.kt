/*
 * Returns the hashes of the selected categories in list order; a list with no selected items gives
 * an empty list.
 */
package com.belbero.pnsm

class CollectionHelper {
    companion object {
        fun getSelectedCategoriesHash(categories: ArrayList<PNSM_CategoryItem>): List<String> {
            return categories.asSequence()
                .filter { it.selected }.map { it.hash }
                .toList()
        }
    }
}
