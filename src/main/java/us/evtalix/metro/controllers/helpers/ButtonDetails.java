package us.evtalix.metro.controllers.helpers;

/**
 * What a route button is made with, worked out off the UI thread and applied on it.
 */
public class ButtonDetails {
    public String text;
    public String tagId;
    public int colour;
    public int textColour;
    public int size;
    public float scaleX;
    public float scaleY;
    public float alpha;
}
