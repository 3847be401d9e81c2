/*
 * Makes this MyPaperFragment subclass report paper2.xml as its name.
 */
package com.dordelia.fish.frames;

public class MaterialPageFragment extends MyPaperFragment {

    @Override
    public String getName() {
        return "paper2.xml";
    }
}
