package com.melmevik.skinshift.client;

/**
 * The arm model chosen for a skin. AUTO follows the model detected for the skin.
 */
public enum SkinModel {
   AUTO,
   CLASSIC,
   SLIM;

   /**
    * The stored enum name wins when it names a constant; otherwise the older slim flag decides.
    */
   public static SkinModel fromStored(String model, boolean slim) {
      if (model != null) {
         for (SkinModel value : values()) {
            if (value.name().equals(model)) {
               return value;
            }
         }
      }

      return slim ? SLIM : CLASSIC;
   }
}
