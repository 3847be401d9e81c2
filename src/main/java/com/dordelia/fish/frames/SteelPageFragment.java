/*
 * Makes this MyPaperFragment subclass report paper.xml; its constructor only calls super.
 */
package com.dordelia.fish.frames;

public class SteelPageFragment extends MyPaperFragment {

    public SteelPageFragment(){
        super();
    }

    @Override
    public String getName() {
        return "paper.xml";
    }
}
