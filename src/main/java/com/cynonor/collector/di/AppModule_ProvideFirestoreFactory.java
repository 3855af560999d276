package com.cynonor.collector.di;

import com.google.firebase.firestore.FirebaseFirestore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideFirestoreFactory implements Factory<FirebaseFirestore> {
  @Override
  public FirebaseFirestore get() {
    return provideFirestore();
  }

  public static AppModule_ProvideFirestoreFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FirebaseFirestore provideFirestore() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirestore());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideFirestoreFactory INSTANCE = new AppModule_ProvideFirestoreFactory();
  }
}
