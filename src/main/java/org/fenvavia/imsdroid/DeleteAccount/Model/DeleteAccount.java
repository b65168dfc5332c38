package org.fenvavia.imsdroid.DeleteAccount.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "requestUserAccountDeletion" object of the deletion reply. The processing time reads
 * "<number> <unit>", the number being hours, e.g. "72 hours"; it is null when the key is absent.
 */
public class DeleteAccount {

    @SerializedName("process_time")
    @Expose
    private String processTime;

    public String getProcessTime() {
        return processTime;
    }
}
