/*
 * Declares OrderActivity, which adds nothing to OrderBaseActivity; the result notification opens
 * it.
 */
package com.dordelia.fish;

public class OrderActivity extends OrderBaseActivity{

}
