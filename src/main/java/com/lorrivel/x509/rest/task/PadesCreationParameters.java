/*
 * Immutable options for one PAdES signature: the target field id, the visible signature placement
 * (x, y and page), the image data and the image size. Instances come only from the nested builder,
 * because the constructor is private. Builder values that are never set stay null, and
 * hasRequiredVisualSignatureField uses those nulls to decide whether enough is given for a visible
 * signature. The nested holder wraps a list of these parameter objects.
 */
package com.lorrivel.x509.rest.task;

import java.util.List;

public class PadesCreationParameters
{
    private final String signatureFieldId;
    /**
     * Boxed so that null means not set. The builder setters take int, so once a value is set it
     * cannot be reset to null.
     */
    private final Integer signaturePositionX;
    private final Integer signaturePositionY;
    private final Integer signaturePageNumber;
    /**
     * Image content as a String; only its presence is checked in this class.
     */
    private final String signatureImageData;
    private final Integer signatureImageWidth;
    private final Integer signatureImageHeight;

    private PadesCreationParameters(String signatureFieldId, Integer signaturePositionX,
                                    Integer signaturePositionY, Integer signaturePageNumber,
                                    String signatureImageData,
                                    Integer signatureImageWidth, Integer signatureImageHeight)
    {
        this.signatureFieldId = signatureFieldId;
        this.signaturePositionX = signaturePositionX;
        this.signaturePositionY = signaturePositionY;
        this.signaturePageNumber = signaturePageNumber;
        this.signatureImageData = signatureImageData;
        this.signatureImageWidth = signatureImageWidth;
        this.signatureImageHeight = signatureImageHeight;
    }

    public String getSignatureFieldId()
    {
        return signatureFieldId;
    }

    public Integer getSignaturePositionX()
    {
        return signaturePositionX;
    }

    public Integer getSignaturePositionY()
    {
        return signaturePositionY;
    }

    public Integer getSignaturePageNumber()
    {
        return signaturePageNumber;
    }

    public String getSignatureImageData()
    {
        return signatureImageData;
    }

    public Integer getSignatureImageWidth()
    {
        return signatureImageWidth;
    }

    public Integer getSignatureImageHeight()
    {
        return signatureImageHeight;
    }

    /**
     * True only when position X, position Y, page and image data are all set; width, height and
     * field id are not required. For example, X=10, Y=20 and page=1 without image data gives
     * false.
     */
    public boolean hasRequiredVisualSignatureField()
    {
        return signaturePositionX != null &&
                signaturePositionY != null &&
                signaturePageNumber != null &&
                signatureImageData != null;
    }

    /**
     * Each setter overwrites its field and returns the builder for chaining. build() may be called
     * repeatedly, and each call creates a new instance from the current values.
     */
    public static class PadesCreationParametersBuilder
    {
        private String signatureFieldId;
        private Integer signaturePositionX;
        private Integer signaturePositionY;
        private Integer signaturePageNumber;
        private String signatureImageData;
        private Integer signatureImageWidth;
        private Integer signatureImageHeight;

        public PadesCreationParametersBuilder signatureFieldId(String signatureFieldId)
        {
            this.signatureFieldId = signatureFieldId;
            return this;
        }

        /**
         * The int argument is autoboxed into the Integer field; fields whose setter is never
         * called stay null.
         */
        public PadesCreationParametersBuilder signaturePositionX(int signaturePositionX)
        {
            this.signaturePositionX = signaturePositionX;
            return this;
        }

        public PadesCreationParametersBuilder signaturePositionY(int signaturePositionY)
        {
            this.signaturePositionY = signaturePositionY;
            return this;
        }

        public PadesCreationParametersBuilder signaturePageNumber(int signaturePageNumber)
        {
            this.signaturePageNumber = signaturePageNumber;
            return this;
        }

        public PadesCreationParametersBuilder signatureImageData(String signatureImageData)
        {
            this.signatureImageData = signatureImageData;
            return this;
        }

        public PadesCreationParametersBuilder signatureImageWidth(int signatureImageWidth)
        {
            this.signatureImageWidth = signatureImageWidth;
            return this;
        }

        public PadesCreationParametersBuilder signatureImageHeight(int signatureImageHeight)
        {
            this.signatureImageHeight = signatureImageHeight;
            return this;
        }

        public PadesCreationParameters build()
        {
            // No validation happens here: incomplete parameters are allowed and are checked only
            // by hasRequiredVisualSignatureField.
            return new PadesCreationParameters(signatureFieldId, signaturePositionX, signaturePositionY,
                    signaturePageNumber, signatureImageData, signatureImageWidth, signatureImageHeight);
        }
    }

    public static class PadesCreationParametersHolder
    {
        /**
         * The list is stored and returned as given, without copying, so changes made through any
         * reference are visible to every user of the holder.
         */
        private final List<PadesCreationParameters> padesCreationParametersList;

        public PadesCreationParametersHolder(List<PadesCreationParameters> padesCreationParametersList)
        {
            this.padesCreationParametersList = padesCreationParametersList;
        }

        public List<PadesCreationParameters> getPadesCreationParametersList()
        {
            return padesCreationParametersList;
        }
    }
}
