package de.seltatec.android.view.basket.internal;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Holds the camera provider for the scanner screen, so it survives configuration changes.
 */
public class CameraXViewModel extends AndroidViewModel {

    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The provider is looked up on first call and then delivered to every observer.
     */
    public LiveData<ProcessCameraProvider> getCameraProvider() {
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            cameraProviderLiveData.setValue(ProcessCameraProvider.getInstance(getApplication()));
        }
        return cameraProviderLiveData;
    }
}
