/*
 * A plain container for two arrays of animator holders, one for object animators and one for value
 * animators. The getters return the stored arrays themselves, and both stay null until set.
 */
package cz.calrafen.unlockcircleview.animation;

public class AnimationHelper {

  private ObjectAnimatorHolder[] objectAnimatorList;

  private ValueAnimatorHolder[] valueAnimatorList;

  public ObjectAnimatorHolder[] getObjectAnimatorList() {
    return objectAnimatorList;
  }

  public ValueAnimatorHolder[] getValueAnimatorList() {
    return valueAnimatorList;
  }

  public void setObjectAnimatorList(ObjectAnimatorHolder[] objectAnimatorList) {
    this.objectAnimatorList = objectAnimatorList;
  }

  public void setValueAnimatorList(ValueAnimatorHolder[] valueAnimatorList) {
    this.valueAnimatorList = valueAnimatorList;
  }

}
