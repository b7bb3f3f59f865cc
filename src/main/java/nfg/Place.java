/*
 * Holds a label and a full flag for one place, and reads the place's roles and names from fixed
 * label markers: an exact Idle match, the ATYOU and YOUAT prefixes, and the _M_ separator.
 */
package nfg;

/**
 * Place of the nfg engine: a string label and whether it is full.
 */

public class Place {

  public static final String IDLE = "Idle";
  public static final String ATYOU = "_at_you_";
  public static final String YOUAT = "you_M_in_M_";

  boolean isFull=false;
  String label;

  public Place(String label){
    this.label=label;
  }

  public boolean isFull(){ return isFull; }

  public String getLabel(){ return label; }

  public void fill(){ isFull=true; }

  public void empty(){ isFull=false; }

  public boolean isIdle() {
    return (label!=null && IDLE.equals(label));
  }

  public boolean isYouAt() {
    return ((label!=null) && label.startsWith(YOUAT));
  }

  // expects the you_M_in_M_ prefix in label
  public String roomName(){
    // youRoom calls this only after isYouAt has matched the prefix.
    return this.label.substring(YOUAT.length());
  }

  public boolean isActionInitialContext() {
    return ((label!=null) && label.startsWith(ATYOU));
  }

  /**
   * "key_M_in_M_box" gives "key"; with no separator, or one at index 0, the whole label is
   * returned.
   */
  public String getSubjectFullName() {
    String separator = "_M_";
    if (label != null) {
      int index = label.indexOf(separator);
      if (index > 0) {
        return label.substring(0, index);
      } else {
        // label is not a relational
        return label;
      }
    } else {
      return label;
    }
  }

  /**
   * Needs at least two separators and returns the text after the last one, so "key_M_in_M_box"
   * gives "box" and "key_M_box" gives null.
   */
  public String getObjectFullName() {
    String separator = "_M_";
    if (label != null) {
      int index = label.indexOf(separator);
      int index2 = label.lastIndexOf(separator);
      if ((index != index2) && (index2 > 0)) {
        return label.substring(index2 + separator.length(), label.length());
      } else {
        // label is not a relational
        return null;
      }
    } else {
      return null;
    }
  }

  public String toString() {
    return label+": "+isFull;
  }

} // Place
