/*
 * Holds one saved skin's metadata: its file, display name, chosen arm model, a detected slim
 * result with a flag for whether that result is trusted, a favorite flag and an optional source
 * type and key. The model is kept as the enum's name plus a separate slim boolean. The full
 * constructor and setModel write both together, and model() reads them back through
 * SkinModel.fromStored. effectiveSlim turns the model into the arm shape actually used.
 */
package com.melmevik.skinshift.client;

public final class SkinEntry {
   private String file;
   private String name;
   private String model;
   private boolean detectedSlim;
   /**
    * Boxed so it can be null, as after the no-argument constructor; detectedSlimTrusted() reports
    * false in that case.
    */
   private Boolean detectedSlimTrusted;
   private boolean favorite;
   private String sourceType;
   private String sourceKey;
   private boolean slim;

   /**
    * Leaves every field at its Java default, so strings are null and model() receives a null name
    * with slim false.
    */
   public SkinEntry() {
   }

   public SkinEntry(String file, String name, SkinModel model, boolean detectedSlim) {
      this(file, name, model, detectedSlim, false);
   }

   public SkinEntry(String file, String name, SkinModel model, boolean detectedSlim, boolean favorite) {
      this(file, name, model, detectedSlim, false, favorite);
   }

   public SkinEntry(String file, String name, SkinModel model, boolean detectedSlim, boolean detectedSlimTrusted, boolean favorite) {
      this(file, name, model, detectedSlim, detectedSlimTrusted, favorite, null, null);
   }

   /**
    * Every shorter constructor funnels here, defaulting detectedSlimTrusted and favorite to false
    * and the source to null; a null model throws NullPointerException at model.name().
    */
   public SkinEntry(String file, String name, SkinModel model, boolean detectedSlim, boolean detectedSlimTrusted, boolean favorite, String sourceType, String sourceKey) {
      this.file = file;
      this.name = name;
      this.model = model.name();
      this.detectedSlim = detectedSlim;
      this.detectedSlimTrusted = detectedSlimTrusted;
      this.favorite = favorite;
      this.sourceType = sourceType;
      this.sourceKey = sourceKey;
      this.slim = model == SkinModel.SLIM;
   }

   public String file() {
      return this.file;
   }

   public String name() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public SkinModel model() {
      return SkinModel.fromStored(this.model, this.slim);
   }

   public void setModel(SkinModel model) {
      this.model = model.name();
      this.slim = model == SkinModel.SLIM;
   }

   public boolean detectedSlim() {
      return this.detectedSlim;
   }

   public void setDetectedSlim(boolean detectedSlim) {
      this.detectedSlim = detectedSlim;
   }

   public boolean detectedSlimTrusted() {
      return Boolean.TRUE.equals(this.detectedSlimTrusted);
   }

   public void setDetectedSlimTrusted(boolean detectedSlimTrusted) {
      this.detectedSlimTrusted = detectedSlimTrusted;
   }

   public boolean favorite() {
      return this.favorite;
   }

   public String sourceType() {
      return this.sourceType;
   }

   public String sourceKey() {
      return this.sourceKey;
   }

   public void setSource(String sourceType, String sourceKey) {
      this.sourceType = sourceType;
      this.sourceKey = sourceKey;
   }

   public void setFavorite(boolean favorite) {
      this.favorite = favorite;
   }

   /**
    * CLASSIC and SLIM fix the answer, while AUTO defers to detectedSlim, so an AUTO entry detected
    * as slim renders slim.
    */
   public boolean effectiveSlim() {
      return switch (this.model()) {
         case CLASSIC -> false;
         case SLIM -> true;
         case AUTO -> this.detectedSlim;
      };
   }
}
