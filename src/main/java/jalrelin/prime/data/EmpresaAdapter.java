package jalrelin.prime.data;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** Lista de empresas; getItem devolve a Empresa da linha. */
public class EmpresaAdapter extends ArrayAdapter<Empresa> {
    public EmpresaAdapter(Context context, ArrayList<Empresa> empresas) {
        super(context, android.R.layout.simple_list_item_1, empresas);
    }
}
