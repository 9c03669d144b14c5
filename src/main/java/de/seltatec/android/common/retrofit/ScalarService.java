package de.seltatec.android.common.retrofit;

import q8.b_2;

import u8.f_2;
import u8.y_2;

public interface ScalarService {
    @f_2
    b_2<String> fetchText(@y_2 String url);
}
