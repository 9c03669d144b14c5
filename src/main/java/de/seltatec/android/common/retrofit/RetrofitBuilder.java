package de.seltatec.android.common.retrofit;

import b8.d0_2;
import b8.d_2;
import b8.g0_2;
import b8.i0_2;
import b8.k0_2;
import b8.p_2;

import o8.b_2;

import q8.u_2;

import t8.a_2;

public class RetrofitBuilder {

    public static u_2 createRetrofit(String serverUrl, final String username, final String password) {
        d0_2 client = new d0_2.b_2()
                .a(new d_2() {
                    @Override
                    public g0_2 a(k0_2 route, i0_2 response) {
                        // the request already carried credentials: give up
                        if (response.f0().c("Authorization") != null)
                            return null;

                        String credential = p_2.a(username, password);
                        return response.f0().g().b("Authorization", credential).a();
                    }
                })
                .b();

        String serverUrlPrefix = "http://";
        if (!serverUrl.startsWith(serverUrlPrefix))
            serverUrlPrefix = "https://";

        String baseUrl = serverUrlPrefix
                + b_2.t(b_2.r(serverUrl, serverUrlPrefix), "/")
                + "/";

        u_2 retrofit = new u_2.b_2()
                .c(baseUrl)
                .f(client)
                .a(a_2.f())
                .d();

        return retrofit;
    }
}
