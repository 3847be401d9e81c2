/*
 * Makes this MyPaperFragment subclass report paper1.xml as its name.
 */
package com.dordelia.fish.frames;

public class TypesPaperFragment extends MyPaperFragment {


    @Override
    public String getName() {
        return "paper1.xml";
    }

}
