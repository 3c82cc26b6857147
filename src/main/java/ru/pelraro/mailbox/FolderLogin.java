/*
 * Holds a folder id with its password and an optional label. Identity depends on the folder id
 * alone, so two instances for the same folder are equal whatever their password or label.
 */
package ru.pelraro.mailbox;

public class FolderLogin {
    
    /**
     * Label is the only mutable field and is left out of equals and hashCode, so changing it does
     * not disturb hashed collections.
     */
    private String label;
    
    private final String password;
    
    private final long folderId;
    
    public FolderLogin(long folderId, String password) {
        this.folderId = folderId;
        this.password = password;
    }
    
    public String getPassword() {
        return password;
    }
    
    public long getFolderId() {
        return folderId;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its high and low halves, which matches equals
        // comparing only folderId.
        result = prime * result + (int) (folderId ^ (folderId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FolderLogin))
            return false;
        FolderLogin other = (FolderLogin) obj;
        if (folderId != other.folderId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "FolderLogin [folderId=" + folderId + ", password=" + password + "]";
    }
    
}
