package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

@Keep
public final class Flavor {
  private String applicationId;

  public String getApplicationId() {
    return applicationId;
  }
}
