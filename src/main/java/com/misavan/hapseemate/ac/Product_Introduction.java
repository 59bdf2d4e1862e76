/*
 * Supplies the product introduction title and text ids to TextPageActivity through the no-argument
 * constructor the system needs.
 */
package com.misavan.hapseemate.ac;

import com.misavan.hapseemate.R;

/**
 * Product introduction, shown from resources (opened from MeFM).
 */
public class Product_Introduction extends TextPageActivity {

    public Product_Introduction() {
        super(R.string.ac_product_introduction_title, R.string.ac_product_introduction_text);
    }
}
