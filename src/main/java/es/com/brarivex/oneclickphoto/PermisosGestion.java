/*
 * Asks for camera and external-storage write permission as soon as the activity is created, then
 * acts on the answer. A denial of either shows a dialog that cannot be cancelled and whose only
 * button finishes the activity. Otherwise OneClickPhoto starts again, checks the permissions
 * itself, and this activity finishes.
 */
package es.com.brarivex.oneclickphoto;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class PermisosGestion extends AppCompatActivity {
    /**
     * The close button only finishes this activity. The request is not repeated and no other
     * screen is opened.
     */
    public void showPermissionsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.permisos_dialog));
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.cerrar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        final AlertDialog dialogShow = dialog.create();
        dialogShow.setTitle("Permisos Necesarios");
        dialogShow.setIcon(R.drawable.ico_warning);
        dialogShow.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permisos_gestion);
        // Request code 200 links this request to the only case that onRequestPermissionsResult
        // handles. Results with any other code are ignored there.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 200:
                // An empty result falls through and relaunches OneClickPhoto, which checks the
                // permissions again.
                if(grantResults.length>0&&(grantResults[0]==PackageManager.PERMISSION_DENIED||grantResults[1]==PackageManager.PERMISSION_DENIED)){
                    showPermissionsDialog();
                } else {
                    startActivity(new Intent(getApplicationContext(), OneClickPhoto.class));
                    finish();
                }
                break;
        }
    }
}
