/*
 * Description of an access token with general and extended text plus a preferred view size,
 * assembled only through the nested Builder because the constructor is private and no setters
 * exist.
 */
package com.lorrivel.x509.rest.common.impl;

import com.lorrivel.x509.rest.common.core.IAccessTokenDescription;

public class AccessTokenDescription implements IAccessTokenDescription {

  private String generalDescription;
  private String extendedDescription;
  private int prefViewWidth;
  private int prefViewHeight;
  
  public static class Builder {
    private String generalDescription;
    private String extendedDescription;
    private int prefViewWidth;
    private int prefViewHeight;

    public Builder(String aGeneralDescription) {
      this.generalDescription = "";
      this.extendedDescription = "";
      // When no size is set, the defaults are 550 wide by 280 high.
      this.prefViewWidth = 550;
      this.prefViewHeight = 280;
      // Null texts become empty strings here and in both text setters, so a built description
      // never returns null for either text.
      this.generalDescription = aGeneralDescription ==null ? "" : aGeneralDescription;
    }
    
    public Builder setGeneralDescription(String aGeneralDescription) {
      this.generalDescription = aGeneralDescription ==null ? "" : aGeneralDescription;
      return this;
    }
    
    public Builder setExtendedDescription(String aExtendedDescription) {
      this.extendedDescription = aExtendedDescription ==null ? "" : aExtendedDescription;
      return this;
    }
    
    /**
     * Sizes are stored as given, with no check for zero or negative values.
     */
    public Builder setPrefViewWidth(int aPrefViewWidth) {
      this.prefViewWidth = aPrefViewWidth;
      return this;
    }

    public Builder setPrefViewHeight(int aPrefViewHeight) {
      this.prefViewHeight = aPrefViewHeight;
      return this;
    }

    /**
     * Takes width first in its arguments even though it assigns height first; the assignment order
     * has no effect.
     */
    public Builder setPrefViewSize(int aPrefViewWidth, int aPrefViewHeight) {
      this.prefViewHeight = aPrefViewHeight;
      this.prefViewWidth = aPrefViewWidth;
      return this;
    }
    
    /**
     * Each call creates a new description from the builder's current values, so one builder can
     * produce several descriptions, and later changes affect only later builds.
     */
    public AccessTokenDescription build(){
      AccessTokenDescription description = new AccessTokenDescription(this.generalDescription);
      description.extendedDescription = this.extendedDescription;
      description.prefViewWidth = this.prefViewWidth;
      description.prefViewHeight = this.prefViewHeight;
      return description;
    }
  }
  
  private AccessTokenDescription(String aGeneralDescription) {
    this.generalDescription = aGeneralDescription;
  }
  
  @Override
  public String getGeneralDescription() {
    return generalDescription;
  }
  
  @Override
  public String getExtendedDescription() {
    return extendedDescription;
  }
  
  @Override
  public int getPrefViewWidth() {
    return prefViewWidth;
  }

  @Override
  public int getPrefViewHeight() {
    return prefViewHeight;
  }
}
