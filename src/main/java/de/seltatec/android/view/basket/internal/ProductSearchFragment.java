/*
 * Runs a CameraX code scanner inside a fragment and turns each decoded value into a product
 * search, an in-app web page, or a catalog opened in the reader. The preview and image-analysis
 * use cases are bound once the camera provider arrives from the view model and every manifest
 * permission checks as granted. Each analysed frame goes through the current VisionImageProcessor,
 * which is built with this fragment as its ExchangeScannedData receiver. The scanInProgress flag
 * gates onScannedData so only one value is handled at a time; it is cleared on a timer after
 * onPopupShown, at once for a URL, or two seconds after a connection failure. Search results
 * arrive through the BasketProvider listener callbacks, which show product detail or status views,
 * open a book or add to the basket.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import tracking.TrackerUtil;

public class ProductSearchFragment extends AppComponentFragment implements ActivityCompat.OnRequestPermissionsResultCallback, ExchangeScannedData,
        BasketProvider.ProductSearchListener {

    // -----------------------------------------------------------------------------------------------------------------
    // Scanner (Bridging)

    private PreviewView previewView;
    /**
     * Overlay the processor draws on; its source size and mirroring are set from the first frame
     * after each analysis rebind.
     */
    private GraphicOverlay graphicOverlay;
    private ImageButton settingsButton;
    /**
     * View the scanner options popup drops down from, aligned to its end.
     */
    private View settingsAnchor;


    // -----------------------------------------------------------------------------------------------------------------
    // Scanner (CameraX Java specific)

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private VisionImageProcessor imageProcessor;
    /**
     * Set on each analysis rebind so the next frame pushes its size and flip state to the overlay
     * exactly once.
     */
    private boolean needsOverlayUpdate;


    // -----------------------------------------------------------------------------------------------------------------
    // Scanning mode related

    private CameraSelector cameraSelector;
    /**
     * Defaults to the back camera and can be restored from the saved state key "lens_facing"; a
     * front lens makes processImage mark frames as flipped.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    private PopupWindow resultPopup;
    private PopupWindow optionsPopup;

    /**
     * Mode given to each new processor and to the options adapter; it changes only through
     * setScanningMode.
     */
    private BarcodeScannerProcessor.ScanningMode scanningMode = BarcodeScannerProcessor.ScanningMode.BARCODE;

    /**
     * Gate for onScannedData: while true, every further decoded value is dropped.
     */
    private boolean scanInProgress = false;

    private BasketProvider basketProvider;


    // -----------------------------------------------------------------------------------------------------------------
    // Implementation for Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Assumes the hosting application is a SeltatecAndroidApplication.
        basketProvider = ((SeltatecAndroidApplication) getActivity().getApplication()).basketProvider;
        View rootView = inflater.inflate(R.layout.fragment_product_search, container, false);

        if (savedInstanceState != null) {
            lensFacing = savedInstanceState.getInt("lens_facing", CameraSelector.LENS_FACING_BACK);
        }
        // The selector is built once per view from lensFacing, and both use cases bind with it.
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        previewView = rootView.findViewById(R.id.preview_view);
        graphicOverlay = rootView.findViewById(R.id.graphic_overlay);

        TextView barcodeRawValue = rootView.findViewById(R.id.barcodeRawValue);
        View resultContainer = rootView.findViewById(R.id.resultContainer);

        settingsAnchor = rootView.findViewById(R.id.layout_productsearch_scanner_settings);
        settingsButton = rootView.findViewById(R.id.imagebutton_productsearch_scanner_settings);
        settingsButton.setOnClickListener(v -> showScannerOptions());

        // Observe CameraProvider to start Scanning
        CameraXViewModel cameraXViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication()))
                .get(CameraXViewModel.class);
        // Camera binding waits for the provider; bindCameraProvider starts scanning only if all
        // permissions are already granted.
        cameraXViewModel.getCameraProvider().observe(getViewLifecycleOwner(), provider -> bindCameraProvider(provider));

        // The scanner itself is started in onResume
        if (!hasAllPermissions()) {
            // Requests only the manifest permissions not yet granted, with request code 1.
            requestMissingPermissions();
        }
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (imageProcessor != null) {
            // Stops frame processing; the next onResume builds a new processor through
            // startScanning.
            imageProcessor.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackerUtil.trackMainActivityContent("Scanner", null);
        // Rebinds preview and analysis on every resume; both bind methods return early while the
        // camera provider is still unknown.
        startScanning();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("SELTATEC", "Permission granted!");
        // Re-checks every manifest permission rather than reading grantResults, so scanning starts
        // only once all of them are granted.
        if (hasAllPermissions()) {
            startScanning();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Implementation for ProductSearchListener

    /**
     * Called with the result of a product search
     *
     * @param products - found products
     */
    @Override
    public void onProductsFound(List<Product> products) {

        // Only the first product of a non-empty list is shown; a null or empty list leads to the
        // not-found status.
        if (products != null && products.size() > 0) {

            // Closes any catalog chooser still open before the detail view appears.
            dismissResultPopup();

            basketProvider.showProductDetail(this.getActivity(), this.getView(), products.get(0), false, true);


        } else {
            dismissResultPopup();

            basketProvider.showProductStatus(this.getActivity(), this.getView(), "Produkt nicht gefunden", "Scan nicht erfolgreich", null, BasketProvider.ProductStatusType.ERROR);


        }
    }

    /**
     * The search was not successful
     */
    @Override
    public void onSearchFailed() {
        dismissResultPopup();
        basketProvider.showProductStatus(this.getActivity(), this.getView(), "Fehler bei der Suche", "Scan nicht erfolgreich", null, BasketProvider.ProductStatusType.ERROR);
    }

    @Override
    public void onShowCatalog(Product product) {
        // More than one related book shows a chooser popup; otherwise the first book opens
        // directly, so an empty list makes get(0) throw IndexOutOfBoundsException.
        if (product.getRelatedBooks().size() > 1) {

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            // Width is 450 dp capped at the display width, since the subtracted margin is 0 dp; if
            // 450 dp came to 900 px on a 720 px wide display, w would be 720.
            int w = Math.min(ImageUtils.dpToPx(getActivity(), 450), displaySize.x - ImageUtils.dpToPx(getActivity(), 0));
            // Height is 300 dp but no more than the display height less 250 dp; with 300 dp as 600
            // px, 250 dp as 500 px and a 1000 px tall display, min(600, 500) gives 500.
            int y = Math.min(ImageUtils.dpToPx(getActivity(), 300), displaySize.y - ImageUtils.dpToPx(getActivity(), 250));


            // Inflates with the application context Realm holds and no parent view.
            LayoutInflater layoutInflater = (LayoutInflater) Realm.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.catalog_chooser, null, false);

            ListView lvCatalogChooser = popupView.findViewById(R.id.listview_catalog_chooser);
            lvCatalogChooser.setAdapter(new CatalogChooserAdapter(getActivity(), product.getRelatedBooks()));

            lvCatalogChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position indexes the same list the adapter was built from.
                    Book book = product.getRelatedBooks().get(position);
                    openBook(book);
                }

            });
            // Focusable popup, kept in resultPopup so dismissResultPopup can close it when a later
            // search result arrives.
            resultPopup = new PopupWindow(popupView, w, y, true);

            resultPopup.setOutsideTouchable(true);
            resultPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_corners));
            // Placed at the bottom of the fragment's window, shifted 150 px upward.
            resultPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 150);

        } else {
            openBook(product.getRelatedBooks().get(0));
        }
    }

    @Override
    public void onOrderProduct(Product product) {
        // With an internal basket the product is added and a status shown whose title depends on
        // whether the basket type is NOTEPAD; otherwise the product URL is opened.
        if (basketProvider.supportsInternalBasket()) {
            basketProvider.addToBasket(product);
            String title = basketProvider.getBasketType() == BasketProvider.BasketType.NOTEPAD ? "Auf den Merkzettel gesetzt" :
                    "In den Warenkorb gelegt";
            basketProvider.showProductStatus(getActivity(), getView(), title, product.getTitle(), product.getImage(), BasketProvider.ProductStatusType.DONE);

        } else {
            basketProvider.openProductUrl(this.getActivity(), product);
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Creation and scan handling


    public static ProductSearchFragment newInstance(int appComponentId) {

        // Fragment
        ProductSearchFragment fragment = new ProductSearchFragment();

        // Arguments
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;


    }


    @Override
    public void onScannedData(final String value) {
        // Ignores values while a scan is being handled, and null or empty values.
        if (scanInProgress || value == null || value.isEmpty()) {
            return;
        }

        // Set before any work so frames decoded meanwhile are ignored; each path below clears it
        // directly, by a timer, or leaves it for onPopupShown.
        scanInProgress = true;

        TrackerUtil.trackScannedCode(value);
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) getActivity().getApplication();

        if (!app.checkInternetConnection(this.getContext())) {
            // Without a connection the flag is cleared after 2000 ms on the main thread, so no new
            // value is accepted for two seconds.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanInProgress = false;
                }
            }, 2000);
            return;
        }

        if (value.startsWith("https://")) {
            Intent myIntent = new Intent(getActivity(), ExternalWebViewActivity.class);
            myIntent.putExtra("URL_TO_LOAD", value);
            startActivity(myIntent);
            scanInProgress = false;
            return;
        }

        // The flag stays set here; the result comes back through onProductsFound or onSearchFailed
        // on this fragment.
        basketProvider.searchProducts(value, this.getContext(), this);


    }

    @Override
    public void onPopupShown() {
        // Clears the scan gate one second after a popup appears, so the next code is accepted only
        // then.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanInProgress = false;
            }
        }, 1000);

    }


    /**
     * Get list of requested permissions from manifest
     */
    private String[] getRequestedPermissions() {
        try {
            // Reads every permission the manifest requests; any exception or a null list yields an
            // empty array, which makes hasAllPermissions return true.
            String[] permissions = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            if (permissions == null || permissions.length == 0) {
                return new String[0];
            }
            return permissions;
        } catch (Exception e) {
            return new String[0];
        }
    }


    private void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(getContext(), permission)) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    getActivity(), missingPermissions.toArray(new String[0]), 1);
        }
    }


    private void bindCameraProvider(ProcessCameraProvider provider) {
        // Stored for bindPreview and bindImageAnalysis, which do nothing while it is null.
        this.cameraProvider = provider;
        if (hasAllPermissions()) {
            startScanning();
        }
    }


    /**
     * Returns true for an empty permission list and false at the first permission not granted.
     */
    private boolean hasAllPermissions() {
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(getContext(), permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i("SELTATEC", "Permission granted: " + permission);
            return true;
        }
        Log.i("SELTATEC", "Permission NOT granted: " + permission);
        return false;
    }

    private void bindImageAnalysis() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            // The old analysis is unbound and its processor stopped first, so one analyzer and one
            // processor are active at a time.
            cameraProvider.unbind(analysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            imageProcessor = new BarcodeScannerProcessor(this.getContext(), this, scanningMode);
        } catch (Exception e) {
            Log.e("SELTATEC", "Can not create image processor.", e);
            Toast.makeText(Realm.getApplicationContext(),
                    "Can not create image processor: " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG)
                    .show();
            // On failure no analysis is bound, while the preview bound just before stays active.
            return;
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        analysisUseCase = builder.build();

        needsOverlayUpdate = true;

        // Frames are analysed on the main-thread executor, so processImage runs on the same thread
        // as the UI and the fragment's fields.
        analysisUseCase.setAnalyzer(
                ContextCompat.getMainExecutor(getContext()),
                imageProxy -> {
                    processImage(imageProxy);
                });
        cameraProvider.bindToLifecycle(
                this, cameraSelector, analysisUseCase);
    }

    private void setScanningMode(BarcodeScannerProcessor.ScanningMode scanningMode) {
        if (scanningMode == this.scanningMode) {
            return;
        }
        try {
            // Replaces the processor the analyzer uses from its next frame on, without rebinding
            // the camera, and stops the one it replaces.
            VisionImageProcessor previousProcessor = imageProcessor;
            imageProcessor = new BarcodeScannerProcessor(this.getContext(), this, scanningMode);
            if (previousProcessor != null) {
                previousProcessor.stop();
            }
            // Mode and popup change only when the new processor was built; on failure the old
            // processor keeps running.
            this.scanningMode = scanningMode;
            dismissOptionsPopup();
        } catch (Exception e) {
            Log.e("SELTATEC", "Can not create image processor.", e);
            Toast.makeText(Realm.getApplicationContext(),
                    "Can not create image processor: " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }

    }

    private void dismissResultPopup() {
        if (resultPopup != null) {
            resultPopup.dismiss();
            resultPopup = null;
        }
    }

    private void dismissOptionsPopup() {
        if (optionsPopup != null) {
            optionsPopup.dismiss();
            optionsPopup = null;
        }
    }

    private void processImage(ImageProxy image) {
        if (needsOverlayUpdate) {
            boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = image.getImageInfo().getRotationDegrees();
            // At 0 or 180 degrees the frame size passes through; otherwise width and height are
            // swapped, e.g. a 640x480 frame at 90 degrees is reported as 480x640.
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight(), isImageFlipped);
            } else {
                graphicOverlay.setImageSourceInfo(image.getHeight(), image.getWidth(), isImageFlipped);
            }
            needsOverlayUpdate = false;
        }
        try {
            // Uses whichever processor is current, so a mode switch takes effect from the next
            // frame.
            imageProcessor.processImage(image, graphicOverlay);
        } catch (com.google.mlkit.common.MlKitException e) {
            Log.e("SELTATEC", "failed to process image: " + e.getLocalizedMessage());
            Toast.makeText(Realm.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindPreview() {
        if (cameraProvider == null) {
            return;
        }
        // Replaces the previous preview, so repeated resumes do not leave two bound.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }
        Preview.Builder builder = new Preview.Builder();
        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(
                this, cameraSelector, previewUseCase);
    }

    private void startScanning() {
        // Preview binds first, then analysis, both with the same selector and this fragment's
        // lifecycle.
        bindPreview();
        bindImageAnalysis();
    }

    private void openBook(Book book) {

        // Requires the host activity to be MainActivity; the book opens in PDF mode at its last
        // saved PDF position.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.openBook(book.getId(), getActivity(), ReaderContainerActivity.ReaderMode.PDF, Integer.toString(book.getLastPositionPdf()),
                Boolean.TRUE, null, null, true);
    }

    private void showScannerOptions() {
        // Closes an open options popup first, so only one is shown.
        dismissOptionsPopup();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        // The popup is 280 dp wide capped at the display width, and 220 dp tall capped at the
        // display height less 250 dp.
        int w = Math.min(ImageUtils.dpToPx(getActivity(), 280), displaySize.x - ImageUtils.dpToPx(getActivity(), 0));
        int y = Math.min(ImageUtils.dpToPx(getActivity(), 220), displaySize.y - ImageUtils.dpToPx(getActivity(), 250));

        LayoutInflater layoutInflater = (LayoutInflater) Realm.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.scanner_options, null, false);

        ListView lvScannerOptions = popupView.findViewById(R.id.listview_scanner_options);
        lvScannerOptions.setAdapter(new ScannerOptionsAdapter(getActivity(), scanningMode));

        lvScannerOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 selects BARCODE and any other row QR, matching the adapter's two rows.
                setScanningMode(position == 0 ? BarcodeScannerProcessor.ScanningMode.BARCODE : BarcodeScannerProcessor.ScanningMode.QR);
            }
        });

        optionsPopup = new PopupWindow(popupView, w, y, true);

        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_corners));
        optionsPopup.showAsDropDown(settingsAnchor, 0, 0, Gravity.END);
    }
}
