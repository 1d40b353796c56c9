/*
 * Returns the first listed flavor whose application id equals "com.dalribex", or null when none
 * matches.
 */
package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class Config {
  private List<Flavor> flavors;

  public Flavor findFlavorMatchingApplicationId() {
    for (Flavor flavor : flavors) {
      if (flavor.getApplicationId().equals("com.dalribex")) {
        return flavor;
      }
    }
    return null;
  }
}
